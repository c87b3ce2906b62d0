/*
 * Robolectric tests of the main screen. It shows three kind cells whose pictures load after their
 * names, with its adapter reusing a cell passed back to it and the title in an asset font. It
 * shows the server's notice in a dialog only when the notice text is not empty. It keeps the push
 * token so alert switches appear, and an "ir" extra makes it open that part's screen.
 */
package com.rendazo.rendazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends AppTest {

    @Test
    public void showsTheKindsWithTheirPictures() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        GridView grid = main.findViewById(R.id.gridview);
        // Names and pictures arrive separately, so the wait covers all three drawables.
        waitFor(() -> grid.getChildCount() == 3 && ((CellView) grid.getChildAt(0)).mDrawable != null
                && ((CellView) grid.getChildAt(1)).mDrawable != null && ((CellView) grid.getChildAt(2)).mDrawable != null);

        String[] kinds = {"Graphics Card", "Motherboard", "Power Supply"};
        for (int i = 0; i < 3; i++) {
            CellView cell = (CellView) grid.getChildAt(i);
            assertEquals(kinds[i], cell.mString);
        }
        // Passing cell 0 as the view to reuse for position 1 checks that a recycled cell gets its
        // new label.
        CellView recycled = (CellView) grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        assertEquals(kinds[1], recycled.mString);
        TextView title = main.findViewById(R.id.titleTextView);
        assertEquals("fonts/Diplomata-Regular.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void showsTheServersNoticeOnlyWhenThereIsOne() throws Exception {
        start(MainActivity.class, new Intent());
        // The catalogue's notice is not empty, so the first start must end with a dialog showing
        // its text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(server.notice, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the reset, a later latest-dialog check sees only dialogs from the second start.
        ShadowAlertDialog.reset();
        ShadowLog.clear();

        // ShopServer then answers the notice request with just a newline.
        server.notice = "";
        start(MainActivity.class, new Intent());
        // Once the "read text " log appears, the sleep and idle pass give a dialog posted late its
        // chance to appear, so the null check means one.
        waitFor(() -> !ShadowLog.getLogsForTag("read text ").isEmpty());
        Thread.sleep(200);
        waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keepsThePushTokenAndThenShowsAlertSwitches() throws Exception {
        ComponentsActivity components = openRange(0, 0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MyFirebaseInstanceIdService.refreshedToken);
        assertEquals(Switch.VISIBLE, components.findViewById(R.id.alertAllSwitch).getVisibility());
    }

    @Test
    public void opensTheComponentThatANotificationPointsTo() throws Exception {
        // The extra is a range:store:partNum key, as a notification carries, and it makes the main
        // screen start that part's screen at once.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("ir", "GeForce RTX 4060:South:GS-4060-E"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ComponentActivity.class.getName(), intent.getComponent().getClassName());

        ComponentActivity component = start(ComponentActivity.class, intent);
        TextView model = component.findViewById(R.id.modelTextView);
        // The model name is filled in only after the part's reply arrives.
        waitFor(() -> model.getText().length() > 0);
        assertEquals("RTX 4060 Eagle", model.getText().toString());
    }
}
