/*
 * Prints what the main screen ends up showing, once the notice request has been logged and all
 * three cells have their pictures. The output covers the title with its font family, each cell's
 * label and picture size, and the notice dialog's message, or "none" when no dialog was shown.
 * AppTest starts and stops the server and resets state around it as for any test.
 */
package com.rendazo.rendazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// The app's start, not a test: MainActivity under Robolectric against the server stand-in,
// printing what the main screen shows once the server's answers have arrived.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        GridView grid = main.findViewById(R.id.gridview);
        // The "read text " log marks the notice reply, and the cell checks wait for the three
        // kinds and their pictures.
        waitFor(() -> !ShadowLog.getLogsForTag("read text ").isEmpty() && grid.getChildCount() == 3
                && ((CellView) grid.getChildAt(0)).mDrawable != null && ((CellView) grid.getChildAt(1)).mDrawable != null
                && ((CellView) grid.getChildAt(2)).mDrawable != null);
        // The short sleep and idle pass let a notice dialog posted after that reply appear before
        // it is looked up.
        Thread.sleep(100);
        waitFor(() -> true);

        TextView title = main.findViewById(R.id.titleTextView);
        System.out.println("== main screen ==");
        System.out.println("title: " + title.getText() + " (font " + shadowOf(title.getTypeface()).getFontDescription().getFamilyName() + ")");
        for (int i = 0; i < grid.getChildCount(); i++) {
            CellView cell = (CellView) grid.getChildAt(i);
            System.out.println("cell " + (i + 1) + ": " + cell.mString + ", picture "
                    + cell.mDrawable.getIntrinsicWidth() + "x" + cell.mDrawable.getIntrinsicHeight());
        }
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // With no dialog shown, getLatestAlertDialog returns null, which prints "none".
        System.out.println("notice dialog: " + (notice == null ? "none" : shadowOf(notice).getMessage() + " [OK]"));
    }
}
