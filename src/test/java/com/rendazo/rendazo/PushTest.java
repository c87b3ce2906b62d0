/*
 * Robolectric tests of push messages, fed straight into MyFirebaseMessagingService. A "rr" message
 * names a range and reloads the list only when that range's screen is the open one; rows whose
 * stock changed get a different background. An "ic" message names a part and posts a notification
 * whose intent opens that part's screen.
 */
package com.rendazo.rendazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

public class PushTest extends AppTest {

    /**
     * Each call builds and creates a fresh service, then hands it a message from "/topics/x" with
     * one data pair. A null body gives a message with no notification part.
     */
    static void push(String key, String value, String body) {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/x", Collections.singletonMap(key, value), body));
    }

    static long fetches() {
        // Each request the app starts logs "try connect http" under tag "RA", so this count rises
        // by one per fetch.
        return ShadowLog.getLogsForTag("RA").stream().filter(l -> l.msg.startsWith("try connect http")).count();
    }

    @Test
    public void refreshMessageReloadsTheOpenListAndHighlightsChanges() throws Exception {
        ComponentsActivity components = openRange(0, 0);
        // Part 1 of the range appears in list row 2. Editing its array in place changes what
        // ShopServer sends on the next fetch.
        String[] eagle = server.parts.get("geforcertx4060").get(1);
        eagle[4] = "1";
        eagle[5] = "In stock (1)";

        push("rr", "GeForce RTX 4060", null);
        ListView list = components.findViewById(R.id.listView);
        waitFor(() -> text(row(list, 2), R.id.availabilityCell).equals("In stock (1)"));
        // The changed row gets a background unlike the unchanged in-stock row 1.
        assertEquals(0xff448844, ((ColorDrawable) row(list, 2).getBackground()).getColor());
        assertEquals(0xff88ff88, ((ColorDrawable) row(list, 1).getBackground()).getColor());
    }

    @Test
    public void refreshMessageLeavesOtherScreensAlone() throws Exception {
        openRange(0, 0);
        start(MainActivity.class, new Intent());
        // Counted after the main screen has replaced the range screen; an unchanged count after
        // the push shows nothing was fetched.
        long before = fetches();
        push("rr", "GeForce RTX 4060", null);
        waitFor(() -> true);
        Thread.sleep(300);
        assertEquals(before, fetches());
    }

    @Test
    public void stockMessagePostsANotificationThatOpensTheComponent() throws Exception {
        // The key splits into range, store and part number for the notification's intent.
        push("ic", "Focus GX:South:GS-FGX-850", "Focus GX-850 is in stock");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The message body is followed by a blank line and the question.
        assertEquals("Focus GX-850 is in stock\n\nDo you want to see it?", shadowOf(notification).getContentText());

        // The notification's pending intent keeps the intent it was made from, so its extras can
        // be checked directly.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ComponentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Focus GX", intent.getStringExtra("range"));
        assertEquals("South", intent.getStringExtra("store"));
        assertEquals("GS-FGX-850", intent.getStringExtra("partNum"));
        ComponentActivity component = start(ComponentActivity.class, intent);
        waitFor(() -> text(component.getWindow().getDecorView(), R.id.modelTextView).equals("Focus GX-850"));
    }
}
