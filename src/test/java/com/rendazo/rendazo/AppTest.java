/*
 * Base of the Robolectric tests. Before each test it starts a fresh ShopServer on a free port and
 * routes the JVM's plain http traffic to it through the proxy properties. It also clears the
 * static subscription sets, current activity, push token and topic set, so no test sees another's
 * leftovers. The helpers drive screens the way a user would: start an activity, tap a grid or list
 * item and start the activity that tap asked for, then poll with waitFor until asynchronous
 * replies have landed.
 */
package com.rendazo.rendazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import shop.ShopServer;

// Starts the server stand-in for each test, reached through the proxy setting, and clears the app's static state.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new instance per test, so catalogue edits and recorded registrations never carry over.
     */
    ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = new ShopServer(ShopServer.CATALOGUE);
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Port 0 lets the system pick a free port; start returns the one actually bound.
        System.setProperty("http.proxyPort", "" + server.start(0));
        Options.subscribedRanges.clear();
        Options.subscribedComponents.clear();
        Options.currentActivity = null;
        MyFirebaseInstanceIdService.refreshedToken = null;
        FirebaseMessaging.getInstance().topics.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // idles the main looper until the app's threads have brought what the test waits for
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked after each idle pass and before the deadline assert, so it is
        // always checked at least once. waitFor(() -> true) is therefore a single idle pass that
        // runs whatever has been posted so far.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Background threads post their results to the main looper, and under Robolectric
            // those only run when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // After 10 seconds without the condition, the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() drives the activity through creation to resumed and visible, so its views exist
        // and its start-up requests are under way.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * kind and range are item positions in the main grid and the ranges grid. For example, (0, 0)
     * opens the first kind's first range.
     */
    static ComponentsActivity openRange(int kind, int range) throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // Waiting for the token first makes the range screen show its alert switches.
        waitFor(() -> MyFirebaseInstanceIdService.refreshedToken != null);
        RangesActivity ranges = tap(main, main.findViewById(R.id.gridview), kind, RangesActivity.class);
        GridView grid = ranges.findViewById(R.id.gridview);
        // The ranges grid fills only after the server's reply arrives, and tapping an empty grid
        // would start nothing.
        waitFor(() -> grid.getAdapter().getCount() > 0);
        ComponentsActivity components = tap(ranges, grid, range, ComponentsActivity.class);
        ListView list = components.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 1);
        return components;
    }

    static View row(ListView list, int position) {
        // Building a row with no view to reuse reflects the adapter's current data, even for rows
        // not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // taps an item and starts the screen that the tap asks for
    static <T extends Activity> T tap(Activity from, AdapterView<?> view, int position, Class<T> next) {
        // No item view is passed, and the position doubles as the item id.
        view.performItemClick(null, position, position);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // On a mismatch, the message shows which activity was started instead.
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(next.getName()));
        return start(next, intent);
    }
}
