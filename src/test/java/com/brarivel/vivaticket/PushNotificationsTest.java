package com.brarivel.vivaticket;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushPostsANotificationThatOpensTheTitleDetails() {
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brarivel.vivaticket")
                .putExtra("pushType", "1").putExtra("idtitolo", "12").putExtra("title", "Tosca").putExtra("site", "Teatro Verdi"), null);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        assertEquals("Potrebbe interessarti: Tosca a Teatro Verdi", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent details = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("content://it.vivaticket.provider/titles/12", details.getStringExtra("ContentUri"));
        assertEquals(false, details.getBooleanExtra("isAPerform", true));
    }
}
