/*
 * Shows the components of one range. A background thread fetches an encrypted listing from the
 * server and decrypts it, and process() turns it into ten parallel lists on the main thread.
 * ComponentAdapter compares each new listing with the one it holds and stamps rows whose part
 * number, store, availability or last-stock text is new, and the list is redrawn once more after
 * the highlight window so the stamp expires. A switch turns alerts for the whole range on or off
 * in the shared Options subscriptions. Result code 101 walks back up to the home screen, and any
 * other return from a detail screen triggers a fresh fetch.
 */
package com.rendazo.rendazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ComponentsActivity extends Activity {
    /**
     * Set from the launching intent's extras in onCreate; kind and rangeShort form the request
     * path, and range keys the alert subscriptions.
     */
    private String kind;
    private String kindName;
    private String range;
    private String rangeShort;

    /**
     * How long a newly stamped row keeps its highlight colour; redrawList waits one second longer
     * than this before redrawing.
     */
    final int MAX_HIGHLIGHT_SECONDS = 5;

    /**
     * Parallel lists: index i of every list describes the same row. process() swaps in new list
     * objects instead of clearing these, so the adapter can still read the previous listing when
     * it compares.
     */
    private List<String> models = new ArrayList<>();
    private List<String> names = new ArrayList<>();
    private List<String> stores = new ArrayList<>();
    private List<String> partNums = new ArrayList<>();
    private List<Integer> availabilityKinds = new ArrayList<>();
    private List<String> availabilities = new ArrayList<>();
    private List<String> prices = new ArrayList<>();
    private List<String> lastStocks = new ArrayList<>();
    private List<String> urls = new ArrayList<>();
    /**
     * Millisecond time a row was last found to be new; 0 means it has never been highlighted.
     */
    private List<Long> changed = new ArrayList<>();

    /**
     * Null until the first listing arrives, when reloadList() creates it; redrawList() does
     * nothing while it is null.
     */
    ComponentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_components);

        // kind must be present, because it is compared with equals() further down.
        kind = getIntent().getStringExtra("kind");
        kindName = getIntent().getStringExtra("kindName");
        range = getIntent().getStringExtra("range");
        rangeShort = getIntent().getStringExtra("rangeShort");

        ListView mListView = (ListView)findViewById(R.id.listView);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the adapter's header row, so list index i sits at position i + 1.
                if (position != 0) {
                    int selectedPosition = position - 1;
                    Intent intent = new Intent(ComponentsActivity.this, ComponentActivity.class);

                    String model = models.get(selectedPosition);
                    String name = names.get(selectedPosition);
                    String store = stores.get(selectedPosition);
                    String partNum = partNums.get(selectedPosition);
                    String url = urls.get(selectedPosition);
                    intent.putExtra("range", range);
                    intent.putExtra("model", model);
                    intent.putExtra("name", name);
                    intent.putExtra("store", store);
                    intent.putExtra("partNum", partNum);
                    intent.putExtra("url", url);
                    // Request code 0; whatever the detail screen returns arrives in
                    // onActivityResult.
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.enter, R.anim.exit);
                }
            }
        });

        // The field stays null here so the first data load goes through reloadList()
        ComponentAdapter adapter = new ComponentAdapter(this, models, names, stores, partNums, availabilityKinds, availabilities, prices, lastStocks, urls, changed);
        mListView.setAdapter(adapter);

        TextView homeTextView = (TextView) findViewById(R.id.homeTextView);
        homeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // 101 asks each screen below to close as well (see onActivityResult), which
                    // unwinds to the home screen.
                    setResult(101);
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
            }
        });

        TextView kindTextView = (TextView) findViewById(R.id.kindTextView);
        kindTextView.setText(kindName);
        kindTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    // Closes only this screen and sets no result code, so the screen underneath
                    // stays open.
                    finish();
                    overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                }
                catch (ActivityNotFoundException anfe)
                {
                    anfe.printStackTrace();
                }
            }
        });

        TextView rangeTextView = (TextView) findViewById(R.id.rangeTextView);
        rangeTextView.setText(range);

        // A kind of "-" hides the home and kind links together with their separators.
        if (kind.equals("-")) {
            homeTextView.setVisibility(View.GONE);
            kindTextView.setVisibility(View.GONE);
            TextView gtTextView1 = (TextView) findViewById(R.id.gtTextView1);
            gtTextView1.setVisibility(View.GONE);
            TextView gtTextView2 = (TextView) findViewById(R.id.gtTextView2);
            gtTextView2.setVisibility(View.GONE);
        }

        final Switch alertAllSwitch = (Switch)findViewById(R.id.alertAllSwitch);

        // The range switch is offered only once a messaging token has been recorded.
        boolean hasFirebase = (MyFirebaseInstanceIdService.refreshedToken != null);
        if (!hasFirebase) {
            alertAllSwitch.setVisibility(View.GONE);
        }

        boolean shouldBeChecked = Options.subscribedRanges.contains(range);
        Log.d("RA", "" + Options.subscribedRanges);
        // The state is set before the listener is attached, so restoring it here neither fires the
        // listener nor saves anything.
        alertAllSwitch.setChecked(shouldBeChecked);

        alertAllSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.d("RA", "onCheckedChanged!");

                if (isChecked) {

                    // Individual alerts are keyed as range:store:partNum, the form getView checks,
                    // so this prefix collects only this range's alerts.
                    final Set<String>  rangeComponents = new HashSet<>();

                    for (String key : Options.subscribedComponents) {
                        if (key.startsWith(range + ":")) {
                            rangeComponents.add(key);
                        }
                    }

                    // Confirmation is asked only when turning on the range alert would throw away
                    // individual alerts.
                    if (!rangeComponents.isEmpty()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(ComponentsActivity.this);

                        builder.setTitle("Confirm");
                        builder.setMessage("Turning on all alerts will remove currently selected individual alerts.  Are you sure?");

                        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Options.subscribedRanges.add(range);
                                // The range-wide alert replaces the individual ones, and both sets
                                // are saved before the redraw so each row's alert label reads the
                                // new state.
                                Options.subscribedComponents.removeAll(rangeComponents);
                                Options.saveSubscriptions(ComponentsActivity.this);

                                dialog.dismiss();

                                redrawList();
                            }
                        });

                        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Unchecking fires this listener again with isChecked false, so
                                // the else branch below removes the range, which was never added,
                                // and then saves and redraws.
                                alertAllSwitch.setChecked(false);

                                dialog.dismiss();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();


                    } else {
                    Options.subscribedRanges.add(range);
                    Options.saveSubscriptions(ComponentsActivity.this);

                    // The listing itself is unchanged, so this redraw only refreshes the alert
                    // labels and highlights nothing.
                    redrawList();
                    }

                } else {
                    Options.subscribedRanges.remove(range);
                    Options.saveSubscriptions(ComponentsActivity.this);

                    redrawList();
                }
            }
        });

        Log.d("RA", "before read ");
        // Until the reply arrives, the list shows only the header row from the empty lists.
        updateDataFromServer();
    }

    /**
     * Repeats the fetch; the work runs on its own thread and the list updates when the reply is
     * posted back.
     */
    public void topicRefreshed() {
        updateDataFromServer();
    }

    private void updateDataFromServer() {
        // Network access and decryption run off the main thread; only the decrypted text is handed
        // back.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Log.d("RA", "url ");
                    // The path ends with the kind and the short range name taken from the intent.
                    URL url = new URL("http://" + Options.getWebsite() + "/supply-c1/" + kind + "/" + rangeShort);
                    Log.d("RA", "try connect " + url);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.connect();
                    Log.d("RA", "connect ");
                    if (con.getResponseCode() == 200) { /* OK */
                        Log.d("RA", "read likely OK");

                        int len = con.getContentLength();
                        Log.d("RA", "read " + len);
                        int pos = 0;
                        // a reply that gives no length is read whole at once
                        byte[] bytes = len < 0 ? Options.readAll(con.getInputStream()) : new byte[len];
                        // After readAll the remaining count is 0, so the loop below asks for zero
                        // bytes, read returns 0 and the loop exits at once, and the completeness
                        // check still passes. Example: length -1, body read whole, len 0, first
                        // read returns 0, break.
                        len = Math.max(len, 0);
                        {
                            InputStream is = con.getInputStream();
                            while (true) {
                                // Each read asks only for the bytes still missing; the loop ends
                                // when the stream ends or, with nothing left to ask for, read
                                // returns 0.
                                int rc = is.read(bytes, pos, len);
                                if (rc <= 0) {
                                    break;
                                }
                                pos += rc;
                                len -= rc;
                            }
                        }
                        // len reaches 0 only when the whole declared body arrived; a short body is
                        // logged and dropped, leaving the list as it was.
                        if (len == 0) {

                            // Now decrypt it; the key's last digits are the payload length
                            int numChars = bytes.length;
                            // The prefix loses as many characters as the length has digits, so the
                            // key stays eight characters, the eight bytes DESKeySpec reads.
                            // Example: a 1024-byte payload has four digits, so four prefix
                            // characters go and the key ends in 1024.
                            final String desKey = ("d!d!d!d!" + numChars).substring((numChars+"").length());
                            DESKeySpec keySpec = new DESKeySpec(desKey.getBytes("UTF8"));
                            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                            SecretKey key = keyFactory.generateSecret(keySpec);
                            // "DES" with no mode or padding takes the provider's default
                            // transformation, which must match how the server encrypted; a
                            // mismatch throws in doFinal and lands in the catch below.
                            Cipher cipher = Cipher.getInstance("DES");
                            cipher.init(Cipher.DECRYPT_MODE, key);
                            byte[] plainTextBytes = cipher.doFinal(bytes);
                            // Decoded with the platform's default charset.
                            final String text = new String(plainTextBytes);

                            // process() replaces the lists and drives the adapter, so it is posted
                            // to the main looper rather than called from this thread.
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
                        Log.d("RA", "not OK ");
                        System.out.println("Server returned HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Rebuilds every list from the decrypted text. New list objects are built so that the adapter,
     * which still holds the old ones, can compare the old and new listings in update().
     */
    protected void process(String text) {

        models = new ArrayList<>();
        names = new ArrayList<>();
        stores = new ArrayList<>();
        availabilityKinds = new ArrayList<>();
        availabilities = new ArrayList<>();
        prices = new ArrayList<>();
        partNums = new ArrayList<>();
        lastStocks = new ArrayList<>();
        urls = new ArrayList<>();
        changed = new ArrayList<>();

        String[] segs = text.split("\n");
        Log.d("segs", " " + segs.length + " " + text.length());

        // Each record takes nine consecutive lines: model, name, store, part number, availability
        // kind as an integer, availability text, price, last-stock date and url. Example: 18 lines
        // give two records, read at i = 0 and i = 9.
        for (int i=0; i<segs.length; i += 9) {

            String model = segs[i];
            String name = segs[i+1];
            String store = segs[i+2];
            String partNum = segs[i+3];
            int availabilityKind = Integer.parseInt(segs[i+4]);
            String availability = segs[i+5];
            String priceStr = segs[i+6];
            String dateStr = segs[i+7];
            String url = segs[i+8];

            models.add(model);
            names.add(name);
            stores.add(store);
            partNums.add(partNum);
            availabilityKinds.add(availabilityKind);
            availabilities.add(availability);
            prices.add(priceStr);
            lastStocks.add(dateStr);
            urls.add(url);
            // New rows start unstamped; update() stamps the ones it finds new.
            changed.add(0L);
        }

        // The first listing only creates the adapter, with nothing to compare against, so nothing
        // is highlighted; later listings go through update() and may highlight rows.
        if (adapter == null) {
            reloadList();
        } else {
            redrawList();
        }

    }

    private void reloadList() {
        ListView mListView = (ListView) findViewById(R.id.listView);
        adapter = new ComponentAdapter(this, models, names, stores, partNums, availabilityKinds, availabilities, prices, lastStocks, urls, changed);
        mListView.setAdapter(adapter);
    }

    /**
     * Passes the current lists to the adapter, which reports whether any row signature is new. If
     * one is, a second redraw is scheduled after the highlight window so the stamp expires. That
     * second call passes the same lists the adapter already holds, so it reports no change and
     * schedules nothing more.
     */
    private void redrawList() {
        // The switch can be toggled before the first listing arrives; there is nothing to redraw
        // then.
        if (adapter == null) {
            Log.w("FO", "redrawList null adapter");
            return;
        }
        boolean anyChanged = adapter.update(models, names, stores, partNums, availabilityKinds, availabilities, prices, lastStocks, urls, changed);

        adapter.notifyDataSetChanged();

        if (anyChanged) {
            new Thread() {

                @Override
                public void run() {
                    try{
                        // 5 * 1000 + 1000 = 6000 ms, one second past the window getView checks, so
                        // the redraw shows every stamped row plain again.
                        Thread.sleep(MAX_HIGHLIGHT_SECONDS * 1000 + 1000);

                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                        // An interrupted wait skips the redraw.
                        return;
                    }
                    Handler mainHandler = new Handler(getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            redrawList();
                        }
                    };
                    mainHandler.post(myRunnable);
                }
            }.start();
        }
    }

    /**
     * Row 0 is a title row and row i + 1 shows list index i. It keeps references to the activity's
     * lists rather than copies.
     */
    public class ComponentAdapter extends BaseAdapter {

        private Context mContext;
        private List<String> models;
        private List<String> names;
        private List<String> stores;
        private List<String> partNums;
        private List<Integer> availabilityKinds;
        private List<String> availabilities;
        private List<String> prices;
        private List<String> lastStocks;
        private List<String> urls;
        private List<Long> changed;

        private LayoutInflater mInflater;

        public ComponentAdapter(Context context,
                           List<String> models,
                           List<String> names,
                           List<String> stores,
                           List<String> partNums,
                           List<Integer> availabilityKinds,
                           List<String> availabilities,
                           List<String> prices,
                           List<String> lastStocks,
                           List<String> urls,
                           List<Long> changed) {
            mContext = context;
            this.models = models;
            this.names = names;
            this.stores = stores;
            this.partNums = partNums;
            this.availabilityKinds = availabilityKinds;
            this.availabilities = availabilities;
            this.prices = prices;
            this.lastStocks = lastStocks;
            this.urls = urls;
            this.changed = changed;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A row's signature joins its part number, store, availability text and last-stock text;
         * price, name, model and url play no part. The old and new signatures are compared as
         * sets, the new lists are adopted, and each row whose signature was absent before is
         * stamped with the current time. Example: old {A, B} and new {A, C} gives true, and only
         * the row of C is stamped.
         */
        public boolean update(List<String> models, List<String> names, List<String> stores, List<String> partNums,
                              List<Integer> availabilityKinds, List<String> availabilities, List<String> prices,
                              List<String> lastStocks, List<String> urls, List<Long> changed) {


            Set<String> newSigs = new HashSet<>();
            for (int i=0; i<models.size(); i++) {
                String sig = partNums.get(i) + stores.get(i) + availabilities.get(i) + lastStocks.get(i);
                newSigs.add(sig);
            }

            Set<String> oldSigs = new HashSet<>();
            for (int i=0; i<this.models.size(); i++) {
                String sig = this.partNums.get(i) + this.stores.get(i) + this.availabilities.get(i) + this.lastStocks.get(i);
                oldSigs.add(sig);
            }

            // Equal sets count as no change even if rows were reordered or duplicated.
            boolean anyChanged = true;
            if (newSigs.containsAll(oldSigs) && oldSigs.containsAll(newSigs)) {
                anyChanged = false;
            }

            Log.d("anyChanged", "anyChanged=" + anyChanged);

            this.models = models;
            this.names = names;
            this.stores = stores;
            this.partNums = partNums;
            this.availabilityKinds = availabilityKinds;
            this.availabilities = availabilities;
            this.prices = prices;
            this.lastStocks = lastStocks;
            this.urls = urls;
            this.changed = changed;

            if (anyChanged) {
                for (int i=0; i<this.models.size(); i++) {
                    String sig = this.partNums.get(i) + this.stores.get(i) + this.availabilities.get(i) + this.lastStocks.get(i);
                    if (!oldSigs.contains(sig)) {
                        Log.d("anyChanged", "anyChanged=" + i);
                        // Writes into the changed list passed in, which is the activity's own
                        // list, so the stamps survive later redraws until the next listing
                        // replaces it.
                        this.changed.set(i, System.currentTimeMillis());
                    }
                }
            }

            return anyChanged;

        }

        @Override
        public int getCount() {
            // One extra row for the title.
            return names.size() + 1;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The title row gets id -1; data rows get their list index.
            return position - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View rowView;

            if (position == 0) {
                rowView = mInflater.inflate(R.layout.component_title_view, parent, false);
            } else {

                int selectedPosition = position - 1;

                rowView = mInflater.inflate(R.layout.component_cell_view, parent, false);

                String model = models.get(selectedPosition);
                String name = names.get(selectedPosition);
                String store = stores.get(selectedPosition);
                String partNum = partNums.get(selectedPosition);
                int availabilityKind = availabilityKinds.get(selectedPosition);
                String availability = availabilities.get(selectedPosition);
                String price = prices.get(selectedPosition);
                String lastStock = lastStocks.get(selectedPosition);

                // Example: a row stamped at time T is still later than now - 5000 when drawn at T
                // + 2000, so it is highlighted, but it is plain when redrawn at T + 6000.
                Long change = changed.get(selectedPosition);
                boolean isChanged = false;
                if (change > System.currentTimeMillis() - MAX_HIGHLIGHT_SECONDS * 1000) {
                    Log.d("CH", "change on for " + selectedPosition);
                    isChanged = true;
                }

                TextView modelTextView1 = (TextView) rowView.findViewById(R.id.modelCell1);
                modelTextView1.setText(model);

                TextView modelTextView2 = (TextView) rowView.findViewById(R.id.modelCell2);
                modelTextView2.setText(name);

                TextView storeTextView = (TextView) rowView.findViewById(R.id.storeCell);
                storeTextView.setText(store);

                TextView availabilityTextView = (TextView) rowView.findViewById(R.id.availabilityCell);
                availabilityTextView.setText(availability);

                TextView priceTextView = (TextView) rowView.findViewById(R.id.priceCell);
                priceTextView.setText(price);

                TextView lastStockTextView = (TextView) rowView.findViewById(R.id.lastStockCell);
                lastStockTextView.setText(lastStock);

                String alert1Str = "";
                String alert2Str = "";
                // A range-wide alert takes precedence and shows "Alert All"; otherwise an
                // individual alert on this store and part number shows "Alert On"; with neither,
                // the labels are blank.
                if (Options.subscribedRanges.contains(range)) {
                    alert1Str = "Alert";
                    alert2Str = "All";
                } else if (Options.subscribedComponents.contains(range + ":" + store + ":" + partNum)) {
                    alert1Str = "Alert";
                    alert2Str = "On";
                }

                TextView trackTextView1 = (TextView) rowView.findViewById(R.id.trackTextView1);
                trackTextView1.setText(alert1Str);

                TextView trackTextView2 = (TextView) rowView.findViewById(R.id.trackTextView2);
                trackTextView2.setText(alert2Str);

                // A non-zero availability kind gives a green row and zero gives a white one; a
                // recently stamped row gets the darker shade of either.
                if (availabilityKind != 0) {
                    if (isChanged) {
                        rowView.setBackgroundColor(Color.parseColor("#448844"));
                    } else {
                        rowView.setBackgroundColor(Color.parseColor("#88ff88"));
                    }
                } else {
                    if (isChanged) {
                        rowView.setBackgroundColor(Color.parseColor("#888888"));
                    } else {
                        rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                    }
                }
            }

            return rowView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 means the home link was used further up; it is passed on and this screen closes too,
        // so each screen in the chain closes in turn.
        if (resultCode == 101) {
            setResult(101);
            finish();
            overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        } else {
            // Any other return refreshes the listing, which may have changed while the detail
            // screen was open.
            updateDataFromServer();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Held through a WeakReference, so the shared holder does not keep this activity alive.
        Options.currentActivity = new WeakReference<Activity>(this);
        // Paired with unsubscribeFromRange in onPause, so the call covers only the time this
        // screen is in front.
        MyFirebaseMessagingService.subscribeToRange(range);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only while it still refers to this activity, so another activity's registration
        // is left in place.
        if (Options.currentActivity != null && Options.currentActivity.get() == this) {
            Options.currentActivity = null;
        }
        MyFirebaseMessagingService.unsubscribeFromRange(range);
    }
}
