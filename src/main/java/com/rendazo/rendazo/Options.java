/*
 * Holds app-wide static state: the subscribed range and component sets, loaded from rs.dat and
 * rsps.dat at startup and written back through AtomicFile, plus a weak reference to the foreground
 * activity. After each save, and once in quick form at startup,
 * updateSubscribedComponentsOnServerAsync sends a newline-separated record to /reg-c1 on a
 * background thread. That record holds a persistent device UUID, the Firebase token and the
 * subscriptions, DES-encrypted with a key built from its padded length. Helpers turn range names
 * into short names and turn range or supply keys into hex topic strings.
 */
package com.rendazo.rendazo;

import android.app.Activity;
import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Options {
    public static boolean hasNotifications = false;
    /**
     * Range names, one per line in rs.dat; being a Set, repeated names collapse into one entry.
     */
    public static Set<String> subscribedRanges = new HashSet<String>();
    /**
     * Component entries, one per line in rsps.dat, sent to the server after the ranges.
     */
    public static Set<String> subscribedComponents = new HashSet<String>();
    /**
     * Written by MainActivity in onCreate and onResume; readers must handle both a null field and
     * a cleared reference.
     */
    static WeakReference<Activity> currentActivity = null;

    /**
     * Adds lines to the existing sets without clearing them, so a second call merges rather than
     * reloads; a missing file leaves its set unchanged, and a read error keeps the lines read
     * before it.
     */
    protected static void loadSubscriptions(Context appCtx) {
        File file = appCtx.getFileStreamPath("rs.dat");
        if (file.exists()) {
            try {
                BufferedReader is = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = is.readLine();
                    if (line == null)
                        break;

                    subscribedRanges.add(line);
                }
                is.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        file = appCtx.getFileStreamPath("rsps.dat");
        if (file.exists()) {
            try {
                BufferedReader is = new BufferedReader(new FileReader(file));
                while (true) {
                    String line = is.readLine();
                    if (line == null)
                        break;

                    subscribedComponents.add(line);
                }
                is.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    protected static void saveSubscriptions(Activity activity) {
        // AtomicFile commits the new contents only in finishWrite, and failWrite discards a
        // partial write.
        AtomicFile file = new AtomicFile(activity.getFileStreamPath("rs.dat"));
        FileOutputStream fos = null;
        try {
            fos = file.startWrite();

            try {
                PrintWriter os = new PrintWriter(fos);
                // Line order follows HashSet iteration and can change between saves; loading does
                // not depend on it.
                for (String str : subscribedRanges)
                    os.println(str);
                os.flush();
                file.finishWrite(fos);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();

            if (fos != null)
                file.failWrite(fos);
        }




        // Same pattern for rsps.dat; a failure while saving rs.dat does not stop this second file
        // from being written.
        file = new AtomicFile(activity.getFileStreamPath("rsps.dat"));
        fos = null;
        try {
            fos = file.startWrite();

            try {
                PrintWriter os = new PrintWriter(fos);
                for (String str : subscribedComponents)
                    os.println(str);
                os.flush();
                file.finishWrite(fos);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } catch(Exception e) {
            e.printStackTrace();

            if (fos != null)
                file.failWrite(fos);
        }

        // Every save ends with a full, non-quick server update carrying both sets.
        updateSubscribedComponentsOnServerAsync(activity, false);
    }

    protected static void updateSubscribedComponentsOnServerAsync(final Activity activity, boolean quick) {
        // A quick call sends 0 instead of the current time in milliseconds and, below, leaves out
        // the subscription lists.
        final long now = quick ? 0 : System.currentTimeMillis();

        new Thread() {
            public void run() {
                try {
                    String uniqueID = null;
                    try {
                        // A missing uuid.dat makes openFileInput throw; the exception is caught,
                        // leaving uniqueID null so a new id is created.
                        FileInputStream fis = activity.openFileInput("uuid.dat");
                        if (fis != null) {
                            BufferedReader is = new BufferedReader(new InputStreamReader(fis));
                            uniqueID = is.readLine();
                            is.close();
                        }
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (uniqueID == null) {
                        // A random UUID is created once and stored in uuid.dat, so later calls
                        // send the same id.
                        uniqueID = UUID.randomUUID().toString();

                        FileOutputStream fos = activity.openFileOutput("uuid.dat", Context.MODE_PRIVATE);
                        if (fos != null) {
                            PrintWriter os = new PrintWriter(fos);
                            os.println(uniqueID);
                            os.close();
                        }
                        fos.close();
                    }

                    // If the token is null, StringBuilder appends the text "null" in its place.
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                    // One value per line: app id, market id, device UUID, service id, token and
                    // timestamp, then for non-quick calls the range count, ranges, component count
                    // and components, then 99; a full call with no subscriptions ends
                    // "0\n0\n99\n".
                    StringBuilder stringBuffer = new StringBuilder();
                    int appIdNum = appIdNum();
                    stringBuffer.append(appIdNum).append("\n");
                    int marketId = marketId();
                    stringBuffer.append(marketId).append("\n");
                    stringBuffer.append(uniqueID).append("\n");
                    int serviceId = 1;
                    stringBuffer.append(serviceId).append("\n");
                    stringBuffer.append(refreshedToken).append("\n");
                    stringBuffer.append(now).append("\n");
                    if (!quick) {
                        stringBuffer.append(Options.subscribedRanges.size()).append("\n");
                        for (String range : Options.subscribedRanges) {
                            stringBuffer.append(range).append("\n");
                        }
                        stringBuffer.append(Options.subscribedComponents.size()).append("\n");
                        for (String component : Options.subscribedComponents) {
                            stringBuffer.append(component).append("\n");
                        }
                    }
                    stringBuffer.append("99").append("\n");  // end marker

                    byte[] inputBinary = stringBuffer.toString().getBytes();
                    // Example: 45 bytes round up to 48, while exactly 48 become 56, so
                    // paddedLength is always a multiple of 8 and larger than the input.
                    int paddedLength = inputBinary.length;


                    // length rounded up to the next DES block, a full extra block when already aligned
                    if (paddedLength % 8 != 0)
                        paddedLength = ((paddedLength + 7)/8) * 8;
                    else
                        paddedLength += 8;

                    // Keeps the last eight characters of the fixed prefix followed by the padded
                    // length, so a two-digit length keeps six prefix characters and a three-digit
                    // one keeps five.
                    String keyText = "d!d!d!d!" + paddedLength;
                    keyText = keyText.substring(keyText.length() - 8);

                    System.out.println("p8 " + inputBinary.length);

                    // DESKeySpec takes the first eight bytes, here exactly the eight ASCII
                    // characters of keyText.
                    DESKeySpec pass = new DESKeySpec(keyText.getBytes("UTF8"));
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                    SecretKey key = keyFactory.generateSecret(pass);

                    // The bare "DES" transformation uses the provider's default mode and padding.
                    Cipher cipher = Cipher.getInstance("DES");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    byte[] binary = cipher.doFinal(inputBinary);

                    Log.d("RA", "url ");
                    // Plain HTTP POST of the encrypted bytes to the registration path on the
                    // configured host.
                    URL url = new URL("http://" + Options.getWebsite() + "/reg-c1");


                    Log.d("RA", "try connect " + binary.length);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", "" + binary.length);
                    connection.connect();


                    OutputStream output = connection.getOutputStream();
                    output.write(binary);
                    Log.d("RA", "connect & write " + binary.length);

                    // The status is only logged, with no retry; the next save or app start sends a
                    // fresh record.
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK) { // error
                        Log.d("RA", "not OK ");
                        System.out.println("Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage());
                    } else {
                        // process OK response
                        Log.d("RA", "connect OK");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }.start();
    }

    /**
     * Constant sent as the second line of each registration record; appIdNum supplies the first.
     */
    protected static int marketId() {
        return 1;
    }

    protected static int appIdNum() {
        return 1;
    }

    // generic
    protected static String getWebsite() {
       return "www.gearshop.example";
    }

    // generic
    protected static String getWebsiteName() {
        return "www.GearShop.example";
    }

    public static String rangeToShort(String name) {
        // Lower-cases and removes only space characters: "RTX 3080 Ti" becomes "rtx3080ti".
        return name.toLowerCase().replaceAll(" ", "");
    }

    public static String rangeToTopic(String rname) {
        // Reads the name's bytes as one positive big-endian number and prints it in lowercase hex,
        // so "ab" gives "6162" and the same name always gives the same topic.
        return String.format("%x", new BigInteger(1, rname.getBytes()));
    }

    public static String supplyToTopic(String range, String store, String partNum) {
        // Joins the parts with colons before hex-encoding, e.g. "a", "b", "c" give "a:b:c" and
        // topic "613a623a63", the same range:store:partNum layout that notification payloads are
        // split on.
        String key = range + ":" + store + ":" + partNum;
        return String.format("%x", new BigInteger(1, key.getBytes()));
    }

    // the whole body of a reply that gives no length
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read blocks until data or end of stream and returns -1 at the end, which stops the loop;
        // each chunk of up to 4096 bytes is appended in order.
        while ((n = is.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
