/*
 * Shows one component's details and a web code, and lets the user open its link, toggle a
 * per-component alert, or go back. onCreate fills the views from the launching intent's extras. It
 * then starts a background thread that sends the range, store and part number DES-encrypted to the
 * server. The decrypted reply is posted to the main thread and handed to process, which overwrites
 * the model, name and url fields and refreshes the views. onResume and onPause keep
 * Options.currentActivity pointing at this activity only while it is in front.
 */
package com.rendazo.rendazo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class ComponentActivity extends Activity {

	/**
	 * Web code shown until the server replies. process writes a local of the same name, so this
	 * field keeps its initial value.
	 */
	private String code = "0000";
	// parms
	private String range;
	private String rangeShort;
	private String model;
	private String name;
	private String store;
	private String partNum;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_component);

		range = getIntent().getStringExtra("range");
		rangeShort = getIntent().getStringExtra("rangeShort");
		model = getIntent().getStringExtra("model");
		name = getIntent().getStringExtra("name");
		store = getIntent().getStringExtra("store");
		partNum = getIntent().getStringExtra("partNum");
		url = getIntent().getStringExtra("url");

		TextView homeTextView = (TextView) findViewById(R.id.homeTextView);
		homeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The home link sets result 101 before finishing. The range link finishes
					// without setting a result, so the caller can tell the two apart.
					setResult(101);
					finish();
					overridePendingTransition(R.anim.left_to_right,
							R.anim.right_to_left);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});

		TextView rangeTextView = (TextView) findViewById(R.id.rangeTextView);
		rangeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					finish();
					overridePendingTransition(R.anim.left_to_right,
							R.anim.right_to_left);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});

		TextView modelTextView = (TextView) findViewById(R.id.modelTextView);
		modelTextView.setText(model);

		TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
		nameTextView.setText(name);

		TextView mobileTextView = (TextView) findViewById(R.id.mobileTextView);
		mobileTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The indicator stays visible while the link opens elsewhere; onResume hides
					// it when the user comes back.
					ProgressBar activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
					activityIndicator.setVisibility(View.VISIBLE);
					Intent myIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(myIntent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				}
			}
		});

		TextView desktopTextView = (TextView) findViewById(R.id.desktopTextView);
		desktopTextView.setText(code);

		TextView desktopDetailsLabelTextView1 = (TextView) findViewById(R.id.desktopDetailsLabelTextView1);
		desktopDetailsLabelTextView1.setText("(Goto " + Options.getWebsiteName()
				+ " and enter Web Code.");
		TextView desktopDetailsLabelTextView2 = (TextView) findViewById(R.id.desktopDetailsLabelTextView2);
		desktopDetailsLabelTextView2.setText(" Web Code is valid for up to one hour) ");

		Switch alertOneSwitch = (Switch)findViewById(R.id.alertOneSwitch);
		// The per-component switch is offered only when a messaging token exists and the whole
		// range is not already subscribed; otherwise it is removed from the layout.
		boolean alertAllChecked = Options.subscribedRanges.contains(range);
		boolean registered = MyFirebaseInstanceIdService.refreshedToken != null;
		if (!registered  || alertAllChecked)
		{
			alertOneSwitch.setVisibility(View.GONE);
		}
		else
		{
			// A subscription is keyed by range, store and part number joined with colons, for
			// example "R1:S2:P3". The add and remove calls below must build exactly the same
			// string.
			boolean enabled = Options.subscribedComponents.contains(range + ":" + store + ":" + partNum);
			alertOneSwitch.setChecked(enabled); // Check switch based on if we are watching this component
			alertOneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
				{
					Log.d("RA", "onCheckedChanged!");
					
					if (isChecked)
					{
						Options.subscribedComponents.add(range + ":" +  store + ":" + partNum);
						// Subscriptions are saved after every toggle, so the change outlasts this
						// screen.
						Options.saveSubscriptions(ComponentActivity.this);
					}
					else
					{
						Options.subscribedComponents.remove(range + ":" +  store + ":" + partNum);
						Options.saveSubscriptions(ComponentActivity.this);
					}
				}
			});
		}	
	
		// call server to get the details of this part from webcode
		new Thread() {
            public void run() {
                try {
                	// format message
                	StringBuilder stringBuffer = new StringBuilder();
                	
                	// The request body is four newline-terminated lines: an empty first line, then
                	// range, store and part number.
                	stringBuffer.append("").append("\n");
                
                	stringBuffer.append(range).append("\n");
                	stringBuffer.append(store).append("\n");
                	stringBuffer.append(partNum).append("\n");
    	
                	Log.d("ask Webcode", "" + stringBuffer);
    
                	// encrypt message
                	byte[] inputBinary = stringBuffer.toString().getBytes();
                	// The input length is rounded up to a multiple of 8, with a full extra block
                	// when it already is one: 13 bytes give 16 and 16 give 24. This is the size of
                	// the padded ciphertext.
                	int blockLen = inputBinary.length % 8 != 0 ? (inputBinary.length + 7) / 8 * 8 : inputBinary.length + 8;
                	String keyText = "d!d!d!d!" + blockLen; 
                	// The key is the last eight characters of a fixed prefix followed by the
                	// decimal blockLen, so the key depends on the message length. DESKeySpec needs
                	// at least eight bytes.
                	keyText = keyText.substring(keyText.length() - 8);
 
                	DESKeySpec desKeySpec = new DESKeySpec(keyText.getBytes("UTF8"));
 
				    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				    SecretKey key = keyFactory.generateSecret(desKeySpec);
				    
					Cipher cipher = Cipher.getInstance("DES");
					cipher.init(Cipher.ENCRYPT_MODE, key);
					byte[] binary = cipher.doFinal(inputBinary);
	
	                Log.d("RA", "url ");
	                URL url = new URL("http://" + Options.getWebsite() + "/webcode-c1");
                
                    Log.d("RA", "try connect ");
	                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	                connection.setDoOutput(true);
	                connection.setRequestProperty("Content-Type", "application/octet-stream"); 
	                // The declared length is the ciphertext size, not the plaintext size.
	                connection.setRequestProperty("Content-Length", "" + binary.length); 
	                connection.connect();
	                OutputStream output = connection.getOutputStream();
	                output.write(binary);
	                
	                if (connection.getResponseCode() == 200)
	                {
		                int len = connection.getContentLength();
		                Log.d("RA", "read " + len);
		                // a reply that gives no length is read whole at once
		                byte[] replyBinary = len < 0 ? Options.readAll(connection.getInputStream()) : new byte[len];
		                len = Math.max(len, 0);
	
		                InputStream is = connection.getInputStream();
		                int pos = 0;
		                while (true)
		                {
		                	// Each read fills replyBinary from pos with at most the remaining len
		                	// bytes. Once len is 0, a zero-length read returns 0, which ends the
		                	// loop.
		                	int readLen = is.read(replyBinary, pos, len);
		                	
			                if (readLen <= 0)
			                {
				                // len is 0 only when every expected byte arrived. Otherwise the
				                // stream ended early, and the reply is logged and dropped.
				                if (len == 0)
				                {
								    // decrypt message
								    blockLen = replyBinary.length;
	             	                keyText = "d!d!d!d!" + blockLen;
	             	                keyText = keyText.substring(keyText.length() - 8);

	             	                desKeySpec = new DESKeySpec(keyText.getBytes("UTF8"));
	             	 
	             				    keyFactory = SecretKeyFactory.getInstance("DES");
	             				    key = keyFactory.generateSecret(desKeySpec);
	             				    
	             					cipher = Cipher.getInstance("DES");
	             					cipher.init(Cipher.DECRYPT_MODE, key);
					                inputBinary = cipher.doFinal(replyBinary);
				
					                final String text = new String(inputBinary);
					                Log.d("RA", "read res " + text);
	
					                // Views may only be changed on the main thread, so the
					                // decrypted text is posted through a handler on the main
					                // looper.
					                Handler mainHandler = new Handler(ComponentActivity.this.getMainLooper());
					                
					                Runnable myRunnable = new Runnable() {
					                     @Override
					                     public void run() {
					                            process(text);
					                     } 
					                };
					                mainHandler.post(myRunnable);
				                }
				                else
				                {
		                            System.out.println("RA partial read");
				                }
				                
				                break;
			                }
		                
			                pos += readLen;
			                len -= readLen;
		                }
	                }
	                else
	                {
	                    // On a non-200 status nothing is posted, and the views keep the intent's
	                    // values.
	                    System.out.println("Server returned HTTP " + connection.getResponseCode()
	                    		+ " " + connection.getResponseMessage());
	                }
            } catch (Exception e) {
                    // Any failure in the request, cipher or read is only printed; the screen keeps
                    // showing the intent's values.
                    e.printStackTrace();
            }
        }
    }.start();		
	}
	
	private void process(String text) {
		// The reply lines are web code, model, name and url. A reply with fewer than four lines
		// throws ArrayIndexOutOfBoundsException on the main thread.
		String[] split = text.split("\n");
		String code = split[0];
		model = split[1];
		name = split[2];
		// Later taps on the mobile link open this url instead of the one from the intent.
		url = split[3];
		
		TextView desktopTextView = (TextView) findViewById(R.id.desktopTextView);
		desktopTextView.setText(code);

		TextView modelTextView = (TextView) findViewById(R.id.modelTextView);
		modelTextView.setText(model);

		TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
		nameTextView.setText(name);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same slide animation as the home and range links.
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
	}

    @Override
    protected void onResume() {
        super.onResume();
		// Other code can reach the foreground activity through this weak reference without keeping
		// it alive.
		Options.currentActivity = new WeakReference<>(this);

		ProgressBar activityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
		activityIndicator.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
 		// The reference is cleared only when it still points here, so this never wipes a reference
 		// that another activity has set.
 		if (Options.currentActivity != null && Options.currentActivity.get() == this) {
			Options.currentActivity = null;
		}
    }
}
