/*
 * Robolectric tests of browsing the shop: from the kinds grid to a kind's ranges, a range's parts
 * with their stock and row colours, and one part's screen. The part screen shows a four-digit web
 * code fetched from the server and opens a browser link. Further tests check that replies sent
 * without a length are still read, and that a failed refresh keeps the list already shown. Each
 * screen's home label is checked to finish that screen.
 */
package com.rendazo.rendazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BrowseTest extends AppTest {

    @Test
    public void listsTheRangesOfAKind() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // Position 1 in the main grid is the Motherboard kind.
        RangesActivity ranges = tap(main, main.findViewById(R.id.gridview), 1, RangesActivity.class);
        assertEquals("Motherboard", text(ranges.getWindow().getDecorView(), R.id.kindTextView));
        GridView grid = ranges.findViewById(R.id.gridview);
        // The names come first and the pictures load afterwards, so the wait covers both cells'
        // drawables.
        waitFor(() -> grid.getChildCount() == 2 && ((CellView) grid.getChildAt(0)).mDrawable != null
                && ((CellView) grid.getChildAt(1)).mDrawable != null);
        assertEquals("B650 Series", ((CellView) grid.getChildAt(0)).mString);
        assertEquals("Z790 Series", ((CellView) grid.getChildAt(1)).mString);

        ranges.findViewById(R.id.homeTextView).performClick();
        assertTrue(ranges.isFinishing());
    }

    @Test
    public void listsTheComponentsOfARangeWithTheirStock() throws Exception {
        ComponentsActivity components = openRange(0, 0);
        ListView list = components.findViewById(R.id.listView);
        // The first GPU range gives four list items; row 1 is its first part, RTX 4060 Dual.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("GeForce RTX 4060", text(components.getWindow().getDecorView(), R.id.rangeTextView));

        View inStock = row(list, 1);
        assertEquals("RTX 4060 Dual", text(inStock, R.id.modelCell1));
        assertEquals("In stock (12)", text(inStock, R.id.availabilityCell));
        // An in-stock row gets a coloured background, while row 2 stays plain white.
        assertEquals(0xff88ff88, ((ColorDrawable) inStock.getBackground()).getColor());
        assertEquals(0xffffffff, ((ColorDrawable) row(list, 2).getBackground()).getColor());

        components.findViewById(R.id.homeTextView).performClick();
        assertEquals(101, shadowOf(components).getResultCode());
        assertTrue(components.isFinishing());
    }

    @Test
    public void showsAComponentWithItsWebCode() throws Exception {
        ComponentsActivity components = openRange(2, 1);
        // Kind 2, range 1 opens RM Series; list position 2 is the RM1000x part.
        ComponentActivity component = tap(components, components.findViewById(R.id.listView), 2, ComponentActivity.class);
        assertEquals("RM1000x", text(component.getWindow().getDecorView(), R.id.modelTextView));
        TextView code = component.findViewById(R.id.desktopTextView);
        // "0000" shows until the code arrives. ShopServer's counter starts at 1000 and increments
        // before use, so the first code served is "1001".
        waitFor(() -> !code.getText().toString().equals("0000"));
        assertTrue(code.getText().toString().matches("\\d{4}"));

        ((Switch) component.findViewById(R.id.alertOneSwitch)).setChecked(true);
        // Turning the switch on stores the part under its range:store:partNum key.
        assertTrue(Options.subscribedComponents.contains("RM Series:South:GS-RM1000X"));

        component.findViewById(R.id.mobileTextView).performClick();
        Intent browser = shadowOf(component).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.gearshop.example/p/GS-RM1000X", browser.getDataString());
    }

    @Test
    public void readsRepliesThatGiveNoLength() throws Exception {
        // With chunked set, ShopServer passes length 0 to sendResponseHeaders, which makes the JDK
        // server send the reply in chunks with no Content-Length.
        server.chunked = true;
        ComponentsActivity components = openRange(2, 1);
        ComponentActivity component = tap(components, components.findViewById(R.id.listView), 2, ComponentActivity.class);
        TextView code = component.findViewById(R.id.desktopTextView);
        waitFor(() -> !code.getText().toString().equals("0000"));
    }

    @Test
    public void keepsTheListWhenTheServerAnswersAnError() throws Exception {
        ComponentsActivity components = openRange(0, 1);
        ListView list = components.findViewById(R.id.listView);
        // Once the range name is gone, ShopServer finds no match for the range's part request and
        // answers 404.
        server.ranges.get("gpu").remove("Radeon RX 7600");
        // This forces a fresh fetch of the open range without any push message.
        components.topicRefreshed();
        waitFor(() -> !ShadowLog.getLogsForTag("RA").stream().filter(l -> l.msg.equals("not OK ")).findAny().isEmpty());
        // One more idle pass lets any list update posted after the error run before the count is
        // checked.
        waitFor(() -> true);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("RX 7600 Pulse", text(row(list, 1), R.id.modelCell1));
    }
}
