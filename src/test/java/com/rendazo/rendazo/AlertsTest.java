/*
 * Robolectric tests of stock alerts. They cover the install's registration on the local
 * ShopServer, under the id kept in uuid.dat, and re-sending it after subscriptions are saved. They
 * also cover the whole-range switch, and the dialog shown when a range alert would replace
 * single-part alerts. Further tests cover keeping subscriptions across a restart, the topic
 * listened to while a range screen is open, and hiding alert switches until a push token exists.
 */
package com.rendazo.rendazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AlertsTest extends AppTest {
    /**
     * Single-part alerts are keyed as range, store and part number joined by colons, as SINGLE
     * shows.
     */
    static final String RANGE = "GeForce RTX 4060";
    static final String SINGLE = RANGE + ":North:GN-4060-D";

    @Test
    public void registersTheInstallAndItsAlerts() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // The registration reaches the server from another thread, so the test polls instead of
        // asserting straight away.
        waitFor(() -> !server.registrations.isEmpty());
        String id = new BufferedReader(new InputStreamReader(main.openFileInput("uuid.dat"))).readLine();
        // ShopServer files each registration under its third line, and rejects one whose last line
        // is not "99". So the id read back from uuid.dat finds this seven-line list, with the push
        // token as its fifth line.
        assertEquals(Arrays.asList("1", "1", id, "1", FirebaseInstanceId.getInstance().getToken(), "0", "99"),
                server.registrations.get(id));

        Options.subscribedComponents.add(SINGLE);
        Options.saveSubscriptions(main);
        // Saving subscriptions sends a new registration that replaces the entry for this id; more
        // than seven lines tells it apart from the first one.
        waitFor(() -> server.registrations.get(id).size() > 7);
        List<String> lines = server.registrations.get(id);
        // Only the tail from index 6 is checked; it must carry the single-part key just before the
        // end marker.
        assertEquals(Arrays.asList("0", "1", SINGLE, "99"), lines.subList(6, 10));
    }

    @Test
    public void alertsForAWholeRange() throws Exception {
        // Kind 0, range 0 is the catalogue's GeForce RTX 4060, so the switch acts on RANGE.
        ComponentsActivity components = openRange(0, 0);
        Switch alertAll = components.findViewById(R.id.alertAllSwitch);
        alertAll.setChecked(true);
        assertTrue(Options.subscribedRanges.contains(RANGE));
        ListView list = components.findViewById(R.id.listView);
        View row = row(list, 2);
        assertEquals("Alert All", text(row, R.id.trackTextView1) + " " + text(row, R.id.trackTextView2));
        // Any registration holding the range name shows that the switch change reached the server.
        waitFor(() -> server.registrations.values().stream().anyMatch(r -> r.contains(RANGE)));

        alertAll.setChecked(false);
        assertFalse(Options.subscribedRanges.contains(RANGE));
    }

    @Test
    public void rangeAlertAsksBeforeReplacingSingleAlerts() throws Exception {
        ComponentsActivity components = openRange(0, 0);
        Options.subscribedComponents.add(SINGLE);
        Switch alertAll = components.findViewById(R.id.alertAllSwitch);

        alertAll.setChecked(true);
        // Declining must turn the switch back off and leave the existing single alert in place,
        // still shown as "On" in row 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A condition that is already true makes waitFor one idle pass, which runs the work the
        // button click posted.
        waitFor(() -> true);
        assertFalse(alertAll.isChecked());
        assertFalse(Options.subscribedRanges.contains(RANGE));
        assertTrue(Options.subscribedComponents.contains(SINGLE));
        assertEquals("On", text(row(components.findViewById(R.id.listView), 1), R.id.trackTextView2));

        alertAll.setChecked(true);
        // Accepting adds the range alert and drops the single alert it covers.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(Options.subscribedRanges.contains(RANGE));
        assertFalse(Options.subscribedComponents.contains(SINGLE));
    }

    @Test
    public void keepsAlertsForTheNextStart() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        Options.subscribedRanges.add(RANGE);
        Options.subscribedComponents.add("Focus GX:North:GN-FGX-750");
        Options.saveSubscriptions(main);

        // Clearing the static sets before the restart proves that the second start reloads them
        // from storage.
        Options.subscribedRanges.clear();
        Options.subscribedComponents.clear();
        start(MainActivity.class, new Intent());
        assertEquals(Collections.singleton(RANGE), Options.subscribedRanges);
        assertEquals(Collections.singleton("Focus GX:North:GN-FGX-750"), Options.subscribedComponents);
    }

    @Test
    public void listensToTheOpenRangesTopic() throws Exception {
        ComponentsActivity components = openRange(0, 0);
        String topic = Options.rangeToTopic(RANGE);
        assertTrue(FirebaseMessaging.getInstance().topics.contains(topic));
        // Pausing the screen must drop the range's topic that opening it added.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(components);
        assertFalse(FirebaseMessaging.getInstance().topics.contains(topic));
    }

    @Test
    public void hidesAlertSwitchesWithoutAPushToken() {
        // The screens are started directly, without waiting for the push token that AppTest reset
        // to null, so no token exists yet.
        Intent intent = new Intent().putExtra("kind", "gpu").putExtra("kindName", "Graphics Card")
                .putExtra("range", RANGE).putExtra("rangeShort", "geforcertx4060");
        ComponentsActivity components = start(ComponentsActivity.class, intent);
        assertEquals(View.GONE, components.findViewById(R.id.alertAllSwitch).getVisibility());
        ComponentActivity component = start(ComponentActivity.class, intent.putExtra("store", "North").putExtra("partNum", "GN-4060-D"));
        assertEquals(View.GONE, component.findViewById(R.id.alertOneSwitch).getVisibility());
    }
}
