/*
 * Shows a grid of ranges for the kind passed in the launching intent and opens ComponentsActivity
 * for the tapped cell. onCreate sets an adapter over two empty lists, then a background thread
 * downloads an encrypted list for the kind, decrypts it with DES and posts the text to the main
 * thread. There, process splits the text into parallel name and short-name lists and installs a
 * fresh CellAdapter. Each cell shows a name and an image named after the short name; images not
 * yet in DrawableCache are requested and filled in when they arrive.
 */
package com.rendazo.rendazo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class RangesActivity extends Activity {

    private String kindName;
    private String kind;

    /**
     * Parallel lists: index i of ranges and index i of rangeShorts describe the same cell.
     */
    private List<String> ranges = new ArrayList<String>();
    private List<String> rangeShorts = new ArrayList<String>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ranges);

        kindName = getIntent().getStringExtra("kindName");
        kind = getIntent().getStringExtra("kind");

        GridView gridview = (GridView) findViewById(R.id.gridview);
        // Both lists are still empty here, so the grid stays blank until process runs.
        gridview.setAdapter(new CellAdapter(this, ranges, rangeShorts));


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The fields are read at click time, so this sees the lists that process
                // installed; kind and kindName are passed on with the chosen pair.
                final Intent intent = new Intent(RangesActivity.this, ComponentsActivity.class);
                intent.putExtra("kind", kind);
                intent.putExtra("kindName", kindName);
                intent.putExtra("range", ranges.get(position));
                intent.putExtra("rangeShort", rangeShorts.get(position));
                startActivityForResult(intent, 0);

                overridePendingTransition(R.anim.enter, R.anim.exit);
            }

        });
        TextView homeTextView = (TextView) findViewById(R.id.homeTextView);
        homeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The animation override follows finish so it replaces the default exit
                    // transition.
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        TextView kindTextView = (TextView) findViewById(R.id.kindTextView);
        kindTextView.setText(kindName);

        Log.d("RA", "before read ");
        // The download and decryption run off the main thread; views are only touched later
        // through the main-looper handler.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.d("RA", "url ");
                    URL u = new URL(
                        "http://" +
                        Options.getWebsite() +
                        "/supply-c1/" +
                        kind
                    );
                    Log.d("RA", "try connect ");
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.connect();
                    Log.d("RA", "connect ");
                    if (c.getResponseCode() == 200) {
                        // getContentLength returns -1 when the server sends no length.
                        int length = c.getContentLength();
                        Log.d("RA", "read " + length);
                        // a reply that gives no length is read whole at once
                        byte[] result = length < 0 ? Options.readAll(c.getInputStream()) : new byte[length];
                        // For an unknown length the buffer is already filled and length becomes
                        // zero, so the first read asks for zero bytes, returns 0 and the loop
                        // stops at once. For a known length the loop fills the buffer until
                        // nothing remains or the stream ends.
                        length = Math.max(length, 0);
                        int at = 0;
                        InputStream stream = c.getInputStream();
                        while (true) {
                            int n = stream.read(result, at, length);
                            if (n <= 0) {
                                break;
                            }
                            at += n;
                            length -= n;
                        }

                        Log.d("RA", "read " + at + " " + length);
                        // length reaches zero only when every announced byte arrived.
                        if (length == 0) { //full read

                            int len = result.length;

                            // the DES key is derived from the payload length
                            String ses = "d!d!d!d!" + len;
                            // For a 1000-byte payload the string "d!d!d!d!1000" is cut to its last
                            // eight characters, "d!d!1000", which DESKeySpec needs as its key
                            // bytes.
                            ses = ses.substring(ses.length() - 8);
                            DESKeySpec keySpec = new DESKeySpec(ses.getBytes("UTF8"));
                            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                            SecretKey key = keyFactory.generateSecret(keySpec);
                            Cipher cipher = Cipher.getInstance("DES");  // transformation of the algorithm
                            cipher.init(Cipher.DECRYPT_MODE, key);
                            // A decryption failure throws, is printed by the catch below, and
                            // leaves the grid empty.
                            byte[] plainTextBytes = cipher.doFinal(result);
                            final String text = new String(plainTextBytes);

                            // process changes views, so it must run on the main looper.
                            Handler mainHandler = new Handler(getMainLooper());

                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    process(text);
                                }
                            };
                            mainHandler.post(myRunnable);
                        } else {
                            System.out.println("RA partial read");
                        }
                    } else {
                        System.out.println(
                                "Server returned HTTP " + c.getResponseCode()
                        + " " + c.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }



    /**
     * Lines alternate between a display name and its short name: "Alpha\na\nBeta\nb" gives ranges
     * [Alpha, Beta] and rangeShorts [a, b].
     */
    protected void process(String text) {
        ranges = new ArrayList<>();
        String[] parts = text.split("\n");
        for (int i = 0; i < parts.length; i += 2) {
            String range = parts[i];
            ranges.add(range);
            String rangeShort = parts[i + 1];
            rangeShorts.add(rangeShort);
        }
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.invalidateViews();
        // A new adapter is needed because ranges now refers to a new list the old adapter does not
        // hold.
        gridview.setAdapter(new CellAdapter(this, ranges, rangeShorts));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 101 from the child screen closes this one too, with the same back
        // animation, so the return passes straight through.
        if (resultCode == 101) {
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        }
    }

    /**
     * Holds the lists it is given rather than copies, so it reflects whatever those lists contain
     * when the grid asks.
     */
    public class CellAdapter extends BaseAdapter {
        private Context mContext;
        private List<String> ranges = new ArrayList<String>();
        private List<String> rangeShorts = new ArrayList<String>();


        public CellAdapter( Context c, List<String> ranges, List<String> rangeShorts ) {
            mContext = c;
            this.ranges = ranges;
            this.rangeShorts = rangeShorts;
        }

        /**
         * The cell count comes from ranges alone; rangeShorts must have an entry for each
         * position.
         */
        public int getCount() {
            return ranges.size();
        }

        public Object getItem(int position) {
            return ranges.get(position);
        }

        public long getItemId(final int position) {
            return position;
        }

        public View getView(final int position, View convertView, final ViewGroup parent) {
            final String name = ranges.get(position);
            final String shortName = rangeShorts.get(position);
            // Null when the image is not cached yet; that case is handled below.
            final Drawable drawable = DrawableCache.get(mContext, shortName + ".jpg");

            CellView cellView;
            if (convertView == null) {
                // On a 1080-pixel-wide screen a cell is 270 wide and (270 × 1.25) = 337 tall after
                // the cast, and the CellView gets 1080 / 30 = 36.
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int width = metrics.widthPixels;
                cellView = new CellView(mContext, name, drawable, width / 30);
                int height = (int) ((width / 4) * 1.25f);
                cellView
                        .setLayoutParams(new AbsListView.LayoutParams(width / 4, height));
                cellView.setPadding(8, 8, 8, 8);
            } else {
                // A recycled view gets this position's name and image and is initialised again.
                cellView = (CellView) convertView;
                cellView.mString = name;
                cellView.mDrawable = drawable;
                cellView.init(null, 0);
            }

            if (drawable == null) {
                Runnable recheck = new Runnable() {
                    public void run() {
                        // By the time the image arrives the view may have been recycled for
                        // another position, so it is updated only if it still shows this name.
                        if (cellView.mString.equals(name)) {
                            Drawable d = DrawableCache.get(mContext, shortName + ".jpg");
                            if (d != null) {
                                cellView.mDrawable = d;
                                cellView.invalidateTextPaintAndMeasurements();
                                // Asks the grid to redraw so the new image is shown.
                                notifyDataSetChanged();
                            }
                            Log.d("MA.D", name + " name match" +" drawable=" + d);
                        } else {
                            Log.w("MA.D", "name mismatch");
                        }
                    }
                };

                DrawableCache.request(mContext, shortName + ".jpg", recheck);

            }
            return cellView;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the back transition replaces the default one.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A weak reference lets the activity be collected after it is destroyed.
        Options.currentActivity = new WeakReference<>(this);
    }

}
