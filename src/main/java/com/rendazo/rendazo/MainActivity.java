/*
 * Shows the home screen: a grid of three component kinds, where tapping a cell opens
 * RangesActivity with that kind's display name and short code. On create it registers itself in
 * Options.currentActivity, loads saved subscriptions and starts a quick server registration. It
 * also runs MyFirebaseInstanceIdService.onTokenRefresh on its own thread, and a version-message
 * check whose reply appears in a dialog on the main thread. When launched with "ir" or "ic"
 * extras, it parses range, store and part number from them and opens ComponentActivity directly.
 * The kinds and shorts lists are parallel, are indexed by grid position, and are shared by
 * reference with CellAdapter.
 */
package com.rendazo.rendazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Display names of the grid cells; index i here pairs with index i in shorts, and both the
     * click listener and CellAdapter depend on that pairing.
     */
    public List<String> kinds = new ArrayList();
    /**
     * Short codes sent as the "kind" extra and used to build each cell's image name, e.g. "gpu"
     * gives "gpu.jpg".
     */
    public List<String> shorts = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Held weakly so this static field does not keep a finished activity in memory; the
        // messaging service reads it on the main thread to reach the registered screen.
        Options.currentActivity = new WeakReference<Activity>(MainActivity.this);

        // load subscriptions
        Options.loadSubscriptions(getApplicationContext());

        // Insertion order fixes grid position: 0 is Graphics Card, 1 Motherboard, 2 Power Supply,
        // and CellAdapter.getCount assumes exactly these three entries.
        kinds.add("Graphics Card");
        shorts.add("gpu");
        kinds.add("Motherboard");
        shorts.add("mb");
        kinds.add("Power Supply");
        shorts.add("psu");

        // With quick set to true, the record carries a timestamp of 0 and no subscription lists,
        // only the ids, token and end marker.
        Options.updateSubscribedComponentsOnServerAsync(this, true); // initialize token in server

        // Runs off the main thread; nothing waits for it or orders it against the registration
        // above, which fetches the token on its own.
        new Thread() {
            public void run() {
                new MyFirebaseInstanceIdService().onTokenRefresh();
            }
        }.start();

        TextView textview= (TextView) findViewById(R.id.titleTextView);

        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Diplomata-Regular.ttf" );
        textview.setTypeface(font);


        // Screen width in pixels sets cell size: on a 1080 px screen each cell is 1080 / 3.5 = 308
        // px wide and 308 + 38 = 346 px tall.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = metrics.widthPixels;

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new CellAdapter(w, this, kinds, shorts));

        // position indexes both parallel lists, so tapping the middle cell sends "Motherboard" and
        // "mb".
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(MainActivity.this, RangesActivity.class);
                intent.putExtra("kindName", kinds.get(position));
                intent.putExtra("kind", shorts.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });


        // open the component a notification points to
        if (getIntent().getExtras() != null) {
            // Each extra key is checked on its own; keys other than "ir" and "ic" are ignored, and
            // each of those two starts its own ComponentActivity.
            for (String key : getIntent().getExtras().keySet()) {
                boolean ir = false;
                boolean ic = false;

                String range = "";
                String store = "";
                String partNum = "";


                if (key.equals("ir")) {
                    String dat = getIntent().getExtras().getString(key);
                    ir = true;
                    // Appending "}" and then dropping everything through the first "=" plus the
                    // final character leaves the raw value: "R:S:P" becomes "R:S:P}" and then
                    // "R:S:P", while "a=R:S:P" also ends as "R:S:P".
                    dat = ("xx=" + dat + "}").substring(3);
                    dat = dat.substring(dat.indexOf("=") + 1, dat.length() - 1);
                    range = dat.substring(0, dat.indexOf(":"));
                    // Range stops at the first colon, the part number starts after the last one,
                    // and the store is everything between, so colons inside the store stay; the
                    // value needs at least two colons for these slices to succeed.
                    store = dat.substring(dat.indexOf(":") + 1, dat.lastIndexOf(":"));
                    partNum = dat.substring(dat.lastIndexOf(":") + 1);
                }

                // Same slicing as the "ir" branch; the two branches differ only in which flag they
                // set.
                if (key.equals("ic")) {
                    String dat = getIntent().getExtras().getString(key);
                    ic = true;
                    dat = ("xx=" + dat + "}").substring(3);
                    dat = dat.substring(dat.indexOf("=") + 1, dat.length() - 1);
                    range = dat.substring(0, dat.indexOf(":"));
                    store = dat.substring(dat.indexOf(":") + 1, dat.lastIndexOf(":"));
                    partNum = dat.substring(dat.lastIndexOf(":") + 1);
                }


                // Both flags build identical ComponentActivity extras; kind and kindShort are "-"
                // since the payload carries no kind, and rangeShort comes from
                // Options.rangeToShort.
                if (ir) {
                    Intent notificationIntent = new Intent(this, ComponentActivity.class);
                    notificationIntent.putExtra("kind", "-");
                    notificationIntent.putExtra("kindShort", "-");
                    notificationIntent.putExtra("range", range);
                    notificationIntent.putExtra("rangeShort", Options.rangeToShort(range));
                    notificationIntent.putExtra("store", store);
                    notificationIntent.putExtra("partNum", partNum);

                    startActivity(notificationIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
                if (ic) {
                    Intent notificationIntent = new Intent(this, ComponentActivity.class);
                    notificationIntent.putExtra("kind", "-");
                    notificationIntent.putExtra("kindShort", "-");
                    notificationIntent.putExtra("range", range);
                    notificationIntent.putExtra("rangeShort", Options.rangeToShort(range));
                    notificationIntent.putExtra("store", store);
                    notificationIntent.putExtra("partNum", partNum);

                    startActivity(notificationIntent);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            }
        }


        // Posts "A1", the installed versionName and a trailing newline to /msg1, then shows the
        // first reply line, if it is non-empty, in an OK dialog.
        new Thread() {
            public void run() {


                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String versionName = pinfo.versionName;


                    URL url = new URL("http://" + Options.getWebsite() + "/msg1");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    String txt = "A1\n" + versionName + "\n";
                    byte[] binary = txt.getBytes();

                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", "" + binary.length);
                    connection.connect();
                    OutputStream output = connection.getOutputStream();
                    output.write(binary);
                    // getResponseCode completes the request and waits for the reply; a non-200
                    // status is printed and the thread ends without a dialog.
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) { // error
                        System.out.println("Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage());
                        return;
                    } else {

                        BufferedReader is = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        String text = is.readLine();

                        Log.d("read text ", text);
                        if (text != null && text.length() > 0) {
                            // run code on main thread
                            Handler mainHandler = new Handler(MainActivity.this.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setMessage(text);

                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so this pair replaces the default back transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers this screen each time it comes back to the foreground, so
        // Options.currentActivity points at it again.
        Options.currentActivity = new WeakReference<Activity>(MainActivity.this);
    }

    /**
     * Builds grid cells from the shared kind and short lists, loads each picture through
     * DrawableCache, and patches cells whose picture arrives later.
     */
    public class CellAdapter extends BaseAdapter {
        private Context mContext;


        public List<String> kinds = new ArrayList();
        public  List<String> shorts = new ArrayList();

        int w;

        public CellAdapter(int w, Context c, List<String> kinds, List<String> shorts) {
            mContext = c;
            this.w = w;
            this.kinds = kinds;
            this.shorts = shorts;
        }

        public int getCount() {
            // Fixed at three to match onCreate; a longer list would show only its first three
            // entries, and a shorter one would make getView fail on get(position).
            return 3;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        // create a new CellView for each item referenced by the Adapter
        public View getView(int position, View convertView, final ViewGroup parent) {
            final CellView cellView;
            final String kind = kinds.get(position);
            final String shortName = shorts.get(position);

            // Null when the picture is not cached yet; that case is handled after the cell is set
            // up.
            Drawable drawable = DrawableCache.get(mContext, shortName + ".jpg");

            if (convertView == null) {  // if it's not recycled, initialize some attributes
                // iw is the cell width and iw / 8 its extra height, which is also passed to
                // CellView; with w = 720 that gives 205 wide, 25 extra and 230 tall.
                int iw = (int) (w / 3.5f);
                cellView = new CellView(mContext, kind, drawable, iw / 8);

                cellView.setLayoutParams(new AbsListView.LayoutParams(iw, iw + iw / 8));
                cellView.setPadding(8, 8, 8, 8);
            } else {
                // A recycled view may have shown another kind, so its text and picture are
                // replaced and init(null, 0) is run again.
                cellView = (CellView) convertView;
                cellView.mString = kind;
                cellView.mDrawable = drawable;
                cellView.init(null, 0);
            }

            if (drawable == null) {

                Runnable refresh = new Runnable() {
                    public void run() {
                        // The view may be recycled for another kind before the refresh runs;
                        // comparing mString with the captured kind keeps a late picture off the
                        // wrong cell.
                        if (cellView.mString.equals(kind)) {
                            Drawable drawable = DrawableCache.get(mContext, shortName + ".jpg"); // get again, should now be available
                            cellView.mDrawable = drawable;
                            cellView.invalidateTextPaintAndMeasurements();

                            // Makes the grid redraw its cells with the updated view state.
                            notifyDataSetChanged();
                            Log.d("MA.D", kind + " name match drawable=" + drawable);
                        } else {
                            Log.w("MA.D", "name mismatch");
                        }
                    }
                };
                DrawableCache.request(mContext, shortName + ".jpg", refresh);
            }
            return cellView;
        }
    }
}
